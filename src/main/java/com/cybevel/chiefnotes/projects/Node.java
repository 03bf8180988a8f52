/*
 * One node of an in-memory task tree, holding a Task, a parent link, a child list, a display level
 * and an expanded flag. The done, expired and nearest checks recurse depth-first through the
 * subtree and stop as soon as a child decides the answer. setDateDone pushes a done date down to
 * descendants, and setUndone clears done dates up through ancestors.
 */
package com.cybevel.chiefnotes.projects;

import com.cybevel.chiefnotes.Task;

import java.util.ArrayList;
import java.util.Date;

public class Node {

	private boolean expanded;
	private Task task;
	private Node parent;
	private ArrayList<Node> children = new ArrayList<Node>();
	private int level;

	/**
	 * The child list is stored as given, not copied. When the parent node has a task, the new task
	 * is linked to that parent task and takes its project id; children of a task-less root keep
	 * their own.
	 */
	public Node(Task _task, Node _parent, ArrayList<Node> _children,
			boolean _expanded, int _level) {
		task = _task;
		parent = _parent;
		children = _children;
		expanded = _expanded;
		level = _level;

		if (_task != null && _parent != null && _parent.getTask() != null) {
			_task.setParentTask(_parent.getTask());
			_task.setProjectId(_parent.getTask().getProjectId());
		}
	}

	public Node(Task _task, int _level) {
		this(_task, null, _level);
	}

	public Node(Task _task, Node _parent, int _level) {
		this(_task, _parent, new ArrayList<Node>(), false, _level);
	}

	public Node() {
		this(null, null, new ArrayList<Node>(), false, 0);

	}

	/**
	 * Returns null for an index outside 0..size-1 instead of throwing.
	 */
	public Node getChildAt(int _index) {
		return children == null ? null : (_index >= 0 && _index < children.size() ? children.get(_index) : null);
	}

	public boolean isExpanded() {
		return expanded;
	}

	public Task getTask() {
		return task;
	}

	public Node getParent() {
		return parent;
	}

	public int getLevel() {
		return level;
	}

	public ArrayList<Node> getChildren() {
		return children;
	}

	public boolean hasChildren() {
		return children == null ? false : children.size() > 0;
	}

	public boolean isDone() {
		return checkDone(this);
	}

	/**
	 * True only when this task and every descendant task are done; the first undone descendant
	 * ends the walk.
	 */
	private boolean checkDone(Node _node) {
		boolean result = _node.getTask().isDone();
		
		if (result) {
			for (Node n : _node.getChildren()) {
				result &= checkDone(n);
				if (!result)
					break;
			}
		}
		
		return result;
	}

	public void setDateDone(Date _done) {
		task.setDateDone(_done);
		setDone(this, _done);
	}

	/**
	 * Descendants that already have a done date keep it; only those still null receive _done.
	 */
	private void setDone(Node _node, Date _done) {
		for (Node n : _node.getChildren()) {
			if (n.getTask().getDateDone() == null) {
				n.getTask().setDateDone(_done);
			}
			setDone(n, _done);
		}
	}
	
	/**
	 * Clears the done date of this task and of every ancestor that has a task, so no ancestor
	 * stays marked done above an undone node.
	 */
	public void setUndone() {
		Node curNode = this;
		while (curNode != null) {
			if (curNode.getTask() != null) {
				curNode.getTask().setDateDone(null);
			}
			curNode = curNode.getParent();
		}
	}

	public boolean isExpired() {
		return checkExpired(this);
	}

	/**
	 * True when this task is expired and not done, or when any descendant is; the first such
	 * descendant ends the search.
	 */
	private boolean checkExpired(Node _node) {
		boolean result = _node.getTask().isExpired() && !_node.getTask().isDone();
		if (!result) {
			for (Node n : _node.getChildren()) {
				result |= checkExpired(n);
				if (result)
					break;
			}
		}

		return result;
	}

	public boolean isNearest() {
		return checkNearest(this);
	}

	private boolean checkNearest(Node _node) {
		boolean result = _node.getTask().alertNeeded();
		if (!result) {
			for (Node n : _node.getChildren()) {
				result |= checkNearest(n);
				if (result)
					break;
			}
		}

		return result;
	}

	public Node addChild(Node _child) {
		if (children == null) {
			children = new ArrayList<Node>();
		}
		children.add(_child);
		return _child;
	}

	public Node addChild(Task _task, int _level) {
		if (children == null) {
			children = new ArrayList<Node>();
		}
		if (_task != null) {
			Node newNode = new Node(_task, this, _level);
			return addChild(newNode);
		}
		return null;
	}

	public void removeChild(Node _child) {
		children.remove(_child);
	}

	public void setTask(Task _task) {
		task = _task;
	}

	public void setParent(Node _parent) {
		parent = _parent;
	}

	public void expand() {
		expanded = true;
	}

	public void collapse() {
		expanded = false;
	}

	public void toggle() {
		expanded = !expanded;
	}

	public void setLevel(int _level) {
		level = _level;
	}

	/**
	 * Two nodes are equal when both hold tasks with the same id, so removeChild drops the first
	 * child with that task id; a node without a task equals nothing, not even itself.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;

		if (o instanceof Node && o != null) {
			Node n = (Node) o;
			if (n.getTask() != null
					&& task != null
					&& n.getTask().getId() == task.getId()) {
				result = true;
			}
		}

		return result;
	}

}
