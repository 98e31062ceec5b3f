/*
 * Holds an immutable tree of file and folder items for display, where each node carries its item,
 * a stale time, loading and open flags and optional children. The methods that change the tree
 * return new nodes built with copy, and the init block relinks each child's parent to the new
 * node, so parent links stay usable by pathToRoot after any copy. Lookups and updates walk the
 * tree by item equality and throw MultipleMatchingNodes when more than one sibling subtree
 * matches. The companion applies a block to every node top-down and grafts folders from one tree
 * into another when the destination lacks part of a path.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.deployment.DeploymentEnvironment
import com.evrinor.common.deployment.confidential
import com.evrinor.common.deployment.selectedEnvironment
import com.evrinor.memento.common.components.Ordering
import com.evrinor.memento.common.components.SortBy
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFileItemSerializer
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory
import com.evrinor.utils.logging.times
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Parent is left out of serialization, and the children hold links back to their parent, so
 * comparing parent would recurse back through the children; equals and hashCode below leave it
 * out.
 */
@Serializable
data class PresentableFileItemNode(
    @Transient val parent: PresentableFileItemNode? = null,
    @Serializable(with = MementoFileItemSerializer::class) val mementoFileItem: MementoFileItem,
    @Serializable(with = InstantIso8601Serializer::class) val staleTime: Instant,
    val isLoading: Boolean,
    val isOpen: Boolean,
    var children: List<PresentableFileItemNode>? = null,
) {
    /**
     * Runs on every construction including copy: each child is copied with parent set to this
     * node, and that copy runs the child's init in turn, so the whole subtree below gets fresh
     * parent links; a null children list stays null.
     */
    init {
        children = children?.map {
            it.copy(
                parent = this
            )
        }
    }

    /**
     * Applies block to this node and then to every descendant, top-down, starting from this node's
     * current parent; see applyOnAll for how children are rebuilt.
     */
    fun modifyAll(block: (PresentableFileItemNode?, PresentableFileItemNode) -> PresentableFileItemNode): PresentableFileItemNode {
        return applyOnAll(parent, this, block)
    }

    suspend fun suspendableModifyAll(block: suspend (PresentableFileItemNode?, PresentableFileItemNode) -> PresentableFileItemNode): PresentableFileItemNode {
        return suspendableApplyOnAll(parent, this, block)
    }

    /**
     * In production returns a fixed message instead of item names. Otherwise walks folders depth
     * first with the deque as a stack, writing each folder on its own line followed at once by its
     * direct files, each prefix built from the folder's depth.
     */
    fun printTree() =
        if (selectedEnvironment == DeploymentEnvironment.PRODUCTION) {
            "Presentable tree is confidential in production enviroment"
        } else {
            var stringBuilder = StringBuilder()
            val finalList = mutableListOf<PresentableFileItemNode>()
            val root = this
            val deque = ArrayDeque<Pair<Int, PresentableFileItemNode>>()
            deque.add(Pair(0, root))
            while(deque.isNotEmpty()) {
                val current = deque.removeLast()
                stringBuilder.append("│ ".times(current.first) + "├─> " + current.second.mementoFileItem.name + " \n")
                current.second.children?.filter {it.mementoFileItem is MementoFile }?.forEach {
                    stringBuilder.append("│ ".times(current.first) + "├───> " + it.mementoFileItem.name + " \n")
                }
                // Subfolders are pushed in reverse so removeLast pops them in list order; for root
                // children [A, f, B], f is written under the root, then A's subtree, then B's.
                deque.addAll(current.second.children?.filter { it.mementoFileItem is MementoFolder }?.map { Pair(current.first + 1, it) }?.sortedBy { it.first }?.reversed() ?: emptyList())
            }

            stringBuilder.toString()
        }

  /**
   * Matches on mementoFileItem only; the other fields of the given node are ignored. A match at
   * this node returns before its children are searched, a hit in two sibling subtrees throws
   * MultipleMatchingNodes, and null comes back when nothing matches or children is null.
   */
  fun findNode(timeLimitedFileItemNode: PresentableFileItemNode) : PresentableFileItemNode? {
      if (this.mementoFileItem == timeLimitedFileItemNode.mementoFileItem) {
          return this
      } else {
          return this.children?.fold(null) { resultNode: PresentableFileItemNode?, currentNode: PresentableFileItemNode ->
              val nodeFoundInChild: PresentableFileItemNode? = currentNode.findNode(timeLimitedFileItemNode)
              if (nodeFoundInChild != null) {
                  if (resultNode == null) {
                      nodeFoundInChild
                  } else {
                      throw MultipleMatchingNodes(timeLimitedFileItemNode.mementoFileItem)
                  }
              } else {
                  resultNode
              }
          }
      }
  }

    /**
     * Same search and duplicate rule as findNode, keyed directly by the item.
     */
    fun findNodeByMementoNode(mementoFileItem: MementoFileItem) : PresentableFileItemNode? {
        if (this.mementoFileItem == mementoFileItem) {
            return this
        } else {
            return this.children?.fold(null) { resultNode: PresentableFileItemNode?, currentNode: PresentableFileItemNode ->
                val nodeFoundInChild: PresentableFileItemNode? = currentNode.findNodeByMementoNode(mementoFileItem)
                if (nodeFoundInChild != null) {
                    if (resultNode == null) {
                        nodeFoundInChild
                    } else {
                        throw MultipleMatchingNodes(mementoFileItem)
                    }
                } else {
                    resultNode
                }
            }
        }
    }

    /**
     * Applies the block to the node whose item matches and returns a rebuilt copy of this node, or
     * null when none matches. The fold visits every child even after a hit, so the block may
     * already have run in one subtree before a second hit throws MultipleMatchingNodes.
     */
    suspend fun updateNode(nodeToFind: PresentableFileItemNode, blockToPerformOnFoundNode: suspend (PresentableFileItemNode) -> PresentableFileItemNode): PresentableFileItemNode? {
        return if (this.mementoFileItem == nodeToFind.mementoFileItem) {
            blockToPerformOnFoundNode(this)
        } else {
            val operationResult: Pair<PresentableFileItemNode, PresentableFileItemNode>? = this.children?.fold(null) { resultNode: Pair<PresentableFileItemNode, PresentableFileItemNode>?, currentNode: PresentableFileItemNode ->
                val nodeFoundInChild: PresentableFileItemNode? =
                    currentNode.updateNode(nodeToFind, blockToPerformOnFoundNode)
                if (nodeFoundInChild != null) {
                    if (resultNode == null) {
                        Pair(currentNode, nodeFoundInChild)
                    } else {
                        throw MultipleMatchingNodes(nodeToFind.mementoFileItem)
                    }
                } else {
                    resultNode
                }
            }
            val (nodeThatContainedFoundNode, foundAndUpdatedNode) = operationResult ?: return null
            // The old child is removed by equals and its updated copy appended, so the changed
            // child moves to the end: updating b in [a, b, c] gives [a, c, b'].
            this.copy(children = this.children!! - nodeThatContainedFoundNode + foundAndUpdatedNode)
        }
    }

    /**
     * Follows parent links upward, then reverses, so the list runs from the topmost reachable node
     * down to this node.
     */
    fun pathToRoot() : List<PresentableFileItemNode> {
        val path = mutableListOf<PresentableFileItemNode>()
        path.add(this)
        var tmpParent = parent
        while(tmpParent != null) {
            path.add(tmpParent)
            tmpParent = tmpParent.parent
        }
        return path.reversed()
    }

    /**
     * Replaces the matching node with a freshly loaded copy, throwing NodeNotFound when the item
     * is absent from this tree.
     */
    suspend fun reloadNodeChildrenByMementoNode(nodeToFind: MementoFileItem) : PresentableFileItemNode {
        return updateNodeByMementoNode(nodeToFind, {
            it.loadChildren()
        }
            ) ?: throw NodeNotFound(nodeToFind)
    }


    /**
     * Same update and reordering as updateNode, keyed directly by the item.
     */
    suspend fun updateNodeByMementoNode(nodeToFind: MementoFileItem, blockToPerformOnFoundNode: suspend (PresentableFileItemNode) -> PresentableFileItemNode): PresentableFileItemNode? {
        return if (this.mementoFileItem == nodeToFind) {
            blockToPerformOnFoundNode(this)
        } else {
            val operationResult: Pair<PresentableFileItemNode, PresentableFileItemNode>? = this.children?.fold(null) { resultNode: Pair<PresentableFileItemNode, PresentableFileItemNode>?, currentNode: PresentableFileItemNode ->
                val nodeFoundInChild: PresentableFileItemNode? =
                    currentNode.updateNodeByMementoNode(nodeToFind, blockToPerformOnFoundNode)
                if (nodeFoundInChild != null) {
                    if (resultNode == null) {
                        Pair(currentNode, nodeFoundInChild)
                    } else {
                        throw MultipleMatchingNodes(nodeToFind)
                    }
                } else {
                    resultNode
                }
            }
            val (nodeThatContainedFoundNode, foundAndUpdatedNode) = operationResult ?: return null
            this.copy(children = this.children!! - nodeThatContainedFoundNode + foundAndUpdatedNode)
        }
    }

    /**
     * A file gets an empty child list while a folder lists its items; either way the node comes
     * back open with isLoading unchanged.
     */
    suspend fun loadChildren() : PresentableFileItemNode {
        val loadedChildren = when(val item = this.mementoFileItem) {
            is MementoFile -> emptyList()
            is MementoFolder -> {
                // Loaded children become stale two minutes after loading
                item.listFileItems().map { PresentableFileItemNode(this, it, Clock.System.now() + 2.toDuration(DurationUnit.MINUTES), isLoading = false, isOpen = false) }
            }
        }
        // The new children were built with the old node as parent, but copy runs init again and
        // relinks them to the returned node.
        return this.copy(children = loadedChildren, isOpen = true)
    }

    /**
     * Returns the children, not a node, with folders before files and each group in case-sensitive
     * name order; fails on a node whose children is null.
     */
    fun sortedByTypeAndName() : List<PresentableFileItemNode> {
        val sortedChildren = this.children!!.partition { it.mementoFileItem is MementoFolder }.let {
            it.first.sortedBy { it.mementoFileItem.name } + it.second.sortedBy { it.mementoFileItem.name }
        }
        return sortedChildren
    }
    /**
     * With showHidden false drops every child whose item is hidden, with true keeps all; like
     * sortedByTypeAndName it needs a non-null children list.
     */
    fun showHidden(showHidden: Boolean) : PresentableFileItemNode {
        val filteredChildren = this.children!!.filter { if(showHidden) {
                true
            } else {
                !it.mementoFileItem.isHidden
            } }
        return this.copy(children = filteredChildren)
    }

    /**
     * Folders always come before files whatever the sort type, each group sorted with the same
     * comparator. A null children list yields an empty list in the returned copy.
     */
    fun sortChildrenByFileAndSortType(sortType: SortBy = SortBy.BY_NAME, orderingImportance: Ordering = Ordering.DESCENDING) : PresentableFileItemNode {
        val (folders, files) = this.children?.partition { it.mementoFileItem is MementoFolder } ?: Pair(emptyList(), emptyList())
        val comparator: Comparator<PresentableFileItemNode> = when (sortType) {
            SortBy.BY_NAME -> {
                when (orderingImportance) {
                    Ordering.ASCENDING -> compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.mementoFileItem.name }
                    Ordering.DESCENDING -> compareBy(String.CASE_INSENSITIVE_ORDER) { it.mementoFileItem.name }
                }
            }

            // Newest and largest first, as the tree view shows them.
            SortBy.BY_MODIFICATION_DATE -> {
                // Items with equal lastTouched fall back to case-insensitive name order.
                compareByDescending<PresentableFileItemNode> { it.mementoFileItem.lastTouched }
                    .thenBy(String.CASE_INSENSITIVE_ORDER) { it.mementoFileItem.name }

            }

            SortBy.SIZE -> {
                // Folders have no size here and count as 0, so among folders this reduces to name
                // order; files of 10 and 5 bytes come out 10 then 5.
                compareByDescending<PresentableFileItemNode> { (it.mementoFileItem as? MementoFile)?.size ?: 0L}
                    .thenBy(String.CASE_INSENSITIVE_ORDER) { it.mementoFileItem.name }
            }
        }
        val sortedChildren = folders.sortedWith(comparator) + files.sortedWith(comparator)
        return copy(children = sortedChildren)
    }

    /**
     * Compares every property except parent, so equal content at different places in a tree is
     * equal; the minus removals in the update methods rely on this.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is PresentableFileItemNode) return false

        return this.mementoFileItem == other.mementoFileItem
                && this.staleTime == other.staleTime
                && this.isLoading == other.isLoading
                && this.isOpen == other.isOpen
                && this.children == other.children
    }

    /**
     * Combines the same fields as equals with multiplier 31, so equal nodes hash alike; a null
     * children list contributes 0.
     */
    override fun hashCode(): Int {
        var result = mementoFileItem.hashCode()
        result = 31 * result + staleTime.hashCode()
        result = 31 * result + isLoading.hashCode()
        result = 31 * result + isOpen.hashCode()
        result = 31 * result + (children?.hashCode() ?: 0)
        return result
    }

    /**
     * The name goes through confidential before it is printed.
     */
    override fun toString(): String {
        return "Presentable," +
                " name: ${mementoFileItem.name.confidential()}," +
                " isOpen: ${isOpen}," +
                " has children: ${children?.isNotEmpty() == true}"
    }

    companion object {
        val logger: Logger = LoggerFactory.createLogger("PresentableFileItemNode")
        /**
         * Calls block on current first, then recurses into each child of the result, passing the
         * partly rebuilt node as that child's parent. Each child is removed and its result
         * appended, so the original order returns: [a, b, c] becomes [b, c, a'], then [c, a', b'],
         * then [a', b', c'].
         */
        fun applyOnAll(parent: PresentableFileItemNode?, current: PresentableFileItemNode, block: (PresentableFileItemNode?, PresentableFileItemNode) -> PresentableFileItemNode): PresentableFileItemNode {
            val applied = block(parent, current)
            return applied.children?.foldIndexed(applied) { index, nodeToReduce, currentNode ->
                val applyChildResult = applyOnAll(nodeToReduce, currentNode, block)
                nodeToReduce.copy(children=nodeToReduce.children!! - currentNode + applyChildResult)
            } ?: applied
        }

        /**
         * Suspending twin of applyOnAll with the same order and rebuilding.
         */
        suspend fun suspendableApplyOnAll(parent: PresentableFileItemNode?, current: PresentableFileItemNode, block: suspend (PresentableFileItemNode?, PresentableFileItemNode) -> PresentableFileItemNode): PresentableFileItemNode {
            val applied = block(parent, current)
            return applied.children?.foldIndexed(applied) { index, nodeToReduce, currentNode ->
                val applyChildResult = suspendableApplyOnAll(nodeToReduce, currentNode, block)
                nodeToReduce.copy(children=nodeToReduce.children!! - currentNode + applyChildResult)
            } ?: applied
        }


        /**
         * Finds, in both trees, the path to the destination folder's parent, or to the folder
         * itself when it has no parent; a path missing from either tree counts as empty.
         */
        suspend fun syncPathsToMementoItem(originTree: PresentableFileItemNode, destinationTree: PresentableFileItemNode, destinationFolder: MementoFolder): PresentableFileItemNode {
            val foldersPath = try {
                destinationTree.findNodeByMementoNode(destinationFolder.parent ?: destinationFolder)?.pathToRoot()?: mutableListOf()
            } catch (foundNone: NodeNotFound) {
                mutableListOf()
            }
            val actionFoldersPath = try {
                originTree.findNodeByMementoNode(destinationFolder.parent ?: destinationFolder)?.pathToRoot()?: mutableListOf()
            } catch (foundNone: NodeNotFound) {
                mutableListOf()
            }
            // Only path lengths are compared; when the origin path is not longer, the destination
            // tree is returned unchanged.
            if (actionFoldersPath.size > foldersPath.size) {
                logger.debug("Syncing maps")
                // Walks the origin path below its root. The first node missing from the
                // accumulated tree is appended, with its whole origin subtree, under the node
                // holding its item's parent; later path nodes are then found inside that subtree
                // and skipped.
                val finalDestMap =  actionFoldersPath.drop(1).fold(destinationTree) { nodeToReduce: PresentableFileItemNode, currentNode: PresentableFileItemNode ->
                    if (nodeToReduce.findNodeByMementoNode(currentNode.mementoFileItem) != null) return@fold nodeToReduce
                    // The root was dropped from the path, so each remaining item is expected to
                    // have a parent, and that parent must already sit in the accumulated tree or
                    // the !! below fails.
                    val nodeToUpdateByMemento : MementoFileItem = currentNode.mementoFileItem.parent!!
                    nodeToReduce.updateNodeByMementoNode(nodeToUpdateByMemento) { foundNode ->
                        foundNode.copy(children = (foundNode.children ?: emptyList()) + currentNode)
                    }!!
                }
                return finalDestMap
            } else {
                return destinationTree
            }
        }

    }


}
