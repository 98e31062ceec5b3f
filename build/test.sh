#!/usr/bin/env bash
# Builds the program and runs all tests (arguments go on to Maven). The tests need the OS keyring
# (the Secret Service): they run in a D-Bus session of their own, with a fresh gnome-keyring
# unlocked in it.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ -z "${EVRINOR_TEST_SESSION:-}" ]; then
    export EVRINOR_TEST_SESSION=1
    exec dbus-run-session -- bash "$0" "$@"
fi
export XDG_DATA_HOME="$(mktemp -d)"
eval "$(echo -n 'test-keyring' | gnome-keyring-daemon --unlock --components=secrets)"
exec mvn -B test "$@"
