/*
 * Builds the task tree from the database and keeps it in sync. The constructor loads project tasks
 * from the top level (parent id -1) downward, recursing on each task's id to attach its children
 * under a task-less root node. Views flatten the tree into a list, and removeNode and updateNode
 * write whole subtrees back through the same adapter.
 */
package com.cybevel.chiefnotes.projects;

import com.cybevel.chiefnotes.Task;
import com.cybevel.chiefnotes.TasksDBAdapter;

import java.util.ArrayList;
import java.util.Comparator;

public class NodeManager {

	private Node rootNode = new Node();
	
	private TasksDBAdapter dbAdapter = null;
	
	/**
	 * Orders undone tasks before done ones; within the same done state it compares start time,
	 * then expiry date. For example, an undone task starting at 9:00 sorts before a done task
	 * starting at 8:00.
	 */
	private Comparator<Task> comparator = new Comparator<Task>() {

		@Override
		public int compare(Task lhs, Task rhs) {
			int result = 1;
			
			if (!lhs.isDone() || rhs.isDone()) {
				if (!(!lhs.isDone() && rhs.isDone())) {
					if (lhs != null && rhs != null) {
						if (lhs.getStartTime() < rhs.getStartTime()) {
							result = -1;
						} else if (lhs.getStartTime() > rhs.getStartTime()) {
							result = 1;
						} else {
							if (lhs.getDateExpires().getTime() < rhs
									.getDateExpires().getTime()) {
								result = -1;
							} else if (lhs.getDateExpires().getTime() > rhs
									.getDateExpires().getTime()) {
								result = 1;
							} else {
								result = 0;
							}
						}
					} else {
						result = 0;
					}
				} else {
					result = -1;
				}
			}
			
			return result;
		}

	};

	public NodeManager(TasksDBAdapter _adapter) {
		dbAdapter = _adapter;
		
		// The comparator is set on the adapter only while the tree loads and is cleared
		// afterwards, so later adapter calls run without it.
		dbAdapter.setComparator(comparator);
		initNodes(rootNode, -1, 0);
		dbAdapter.setComparator(null);
	}

	private void initNodes(Node _node, long parentId, int _level) {
		ArrayList<Task> currentTasks = dbAdapter
				.getProjectTasksByParent(parentId);

		for (Task t : currentTasks) {
			initNodes(_node.addChild(t, _level), t.getId(), _level + 1);
		}

	}

	/*
	 * Converts the hierarchical tree of nodes to a linear list,
	 * expanding every node on the way.
	 */
	public ArrayList<Node> expandedNodeListForView() {
		return nodeListForView(true);
	}
	
	public ArrayList<Node> nodeListForView() {
		return nodeListForView(false);
	}
	
	public ArrayList<Node> nodeListForView(boolean mustExpand) {
		ArrayList<Node> result = new ArrayList<Node>();
		
		createLinearNodeList(rootNode, result, mustExpand);
		
		return result;
	}

	/**
	 * The root is never added, but its children are always walked; any other node is added, and
	 * its subtree follows only if it is expanded. With root -> A (collapsed) -> A1, this yields
	 * [A], or [A, A1] when mustExpand is set, which also leaves A expanded afterwards.
	 */
	private void createLinearNodeList(Node _node, ArrayList<Node> _result, boolean mustExpand) {
		boolean isExpanded = true;
		
		if (mustExpand) {
			_node.expand();
		}
		
		if (_node.getParent() == null) {
			isExpanded = true;
		} else {
			isExpanded = _node.isExpanded();
			_result.add(_node);
		}

		if (isExpanded) {
			ArrayList<Node> children = _node.getChildren();

			for (Node n : children) {
				createLinearNodeList(n, _result, mustExpand);
			}
		}
	}
	
	/**
	 * Deletes the subtree from the database children-first, then detaches the node from its
	 * parent; the node must not be the root, whose parent is null.
	 */
	public void removeNode(Node _node) {
		removeNodeTreeFromDatabase(_node);
		_node.getParent().removeChild(_node);
	}

	/**
	 * Saves the node's task with the tasks of its subtree and of its ancestors, whose done dates
	 * Node.setDateDone and Node.setUndone change with it.
	 */
	public void updateNode(Node _node) {
		updateNodeTreeInDatabase(_node);
		for (Node p = _node.getParent(); p != null && p.getTask() != null; p = p.getParent()) {
			dbAdapter.updateTask(p.getTask());
		}
	}

	private void updateNodeTreeInDatabase(Node _node) {
		for (Node n : _node.getChildren()) {
			updateNodeTreeInDatabase(n);
		}
		dbAdapter.updateTask(_node.getTask());
	}

	private void removeNodeTreeFromDatabase(Node _node) {
		for (Node n : _node.getChildren()) {
			removeNodeTreeFromDatabase(n);
		}
		dbAdapter.removeTask(_node.getTask());
	}
}
