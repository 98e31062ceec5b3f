/*
 * Supplies the terms of use in the same shape as the privacy policy: a singleton holding a short
 * title and a long Markdown body that is returned verbatim. The body runs from the top heading
 * through account, closing, termination, general, modification, payment, cancellation, refund and
 * liability sections, separated by horizontal rules. Nothing in this object splits, parses or
 * alters those sections, so reordering or rewording one only changes the literal itself.
 */
package com.evrinor.memento.client.common.legal

/**
 * Holds only immutable vals, initialized when the object is first touched. It declares no
 * functions, so callers get the text exactly as written.
 */
object Terms {
    /**
     * Short label matching the body's top heading without the product name.
     */
    val title = "Terms of Use"

    /**
     * Unlike the privacy-policy body, this literal ends with a newline, because the closing quotes
     * sit on their own line after the liability paragraph. It also begins with one, taken from the
     * line break after the opening quotes. The curly quotes used here are ordinary characters, and
     * a single straight double quote would be too; only a run of three straight quotes would close
     * the literal, and a dollar sign before a name would be read as a template. The nested payment
     * entries and the indented cancellation continuation keep their two-space indent because no
     * trimIndent or trimMargin is called.
     */
    val content = """
# mementō Terms of Use

Last updated: 4 April 2024.

Thank you for using mementō!

When we say ”company”, “we”, “our”, “us”, ”service” or ”services” in this document, we are referring to Samplesoft UG (haftungsbeschränkt). Mementō is a product of Samplesoft UG.

We reserve the right to update and change these Terms of Service without notice. Any new features that augment or enhance the current Service, including the release of new tools and resources, shall be subject to the Terms of Service. Continued use of the Service after any such changes shall constitute your consent to such changes. These terms contain a limitation of our liability.

If you do not agree to these Terms of Service, do not use this service. Violation of any of the terms below may result in the termination of your account.

---

## Account Registration and Terms
- To use services provided by us you must create an account.
- Automated methods, bots, or using scripts to create accounts is not permitted.
- You may not use our service for any illegal purpose or to violate any laws in your jurisdiction.
- You must provide your a valid email address in order to complete the account creation process.
- You are responsible for any activity that occurs under your account.
- You are responsible for maintaining the security of your account.
- You are responsible for all content uploaded to our servers while using your account.

---

## Closing your account

- To close your account send us an email to: support@samplesoft.example
- You must use the email you registered your account with to request closing your account. Once your account is closed all data is deleted. Deleted data can not be recovered

---

## Termination
- We reserve the right to suspend or terminate your account and refuse any and all current or future use of the service for any reason at any time. Such termination of the service will result in the deactivation or deletion of your account or your access to your account.
- We reserve the right to refuse service to anyone for any reason at any time.

---

## General conditions
- Your use of the Service is at your sole risk. The service is provided on an “as is” and “as available” basis.
- You may provide us with feedback, suggestions, and ideas about the service. You agree that we own all rights to use and incorporate the feedback you provide in any way, including in future enhancements and modifications to the service, without payment or attribution to you.
- You agree not to reproduce, duplicate, copy, sell, resell or exploit any portion of the Service, use of the Service, or access to the Service without our express written permission.
- Technical support is provided by email. Email responses are provided on the reasonable effort basis without guaranteed response time.

---

## Modifications to the service and prices
- We reserve the right at any time and from time to time to modify or discontinue, temporarily or permanently, any part of the service with or without notice.
- Samplesoft UG shall not be liable to you or to any third-party for any modification, price change, suspension or discontinuance of the service.

---

## Payments

We use services of following merchants as merchant-of-record. A  merchant-of-record is a term used to describe the legal 
entity selling goods or services to an end customer. That means when you buy your mementō subscription, you are
buying it from the merchant-of-record. 
- Depending on the platform you used to subscribe your payments will be processed by one of the following:
  - Google Commerce Limited - Gordon House, Barrow Street, Dublin 4, Ireland - https://play.google.com/about/play-terms/
  - Apple Distribution International Ltd. - Hollyhill Industrial Estate, Hollyhill, Cork, Republic of Ireland - https://www.apple.com/de/legal/internet-services/itunes/de/terms.html
  - Lemon Squeezy, LLC - 222 Main Street Suite 500 Salt Lake City, UT 84101 - https://www.lemonsqueezy.com/terms
- All inquiries regarding the payments and returns should be directed to the provider you subscribed with. 
- For refunds refer to our refund policy below.

---

## Cancellation policy

- You can cancel your subscription at any time and we will not charge you in the future. You will still be able to use mementō until the end of
  billing period.

---

## Refund policy
- In the EU you have the right to return purchases made online or through other types of distance selling, such as by phone, mail order or from a door-to-door salesperson, within 14 days for a full refund.
  You can do so for any reason – even if you simply changed your mind.
- We will honor this policy for your initial subscription. For subsequent subscriptions please see our cancellation policy.
- Please consult the terms and conditions of specific merchant of record that you are using to learn additional options about refunds.

---

## Liability
- You expressly understand and agree that Samplesoft UG shall not be liable, in law or in equity, to you or to any third party for any direct, indirect, incidental, lost profits, special, consequential, punitive or exemplary damages, including, but not limited to, damages for loss of profits, goodwill, use, data or other intangible losses (even if the company has been advised of the possibility of such damages), resulting from: (i) the use or the inability to use the services; (ii) the cost of procurement of substitute goods and services resulting from any goods, data, information or services purchased or obtained or messages received or transactions entered into through or from the services; (iii) unauthorized access to or alteration of your transmissions or data; (iv) statements or conduct of any third party on the service; (v) or any other matter relating to this Terms of Service or the services, whether as a breach of contract, tort (including negligence whether active or passive), or any other theory of liability.
"""
}
