/*
 * Keeps Named elements ordered by name in a height-balanced binary tree whose root sits in the
 * inherited left field. Lookups descend from that root, and iterator returns the elements in name
 * order.
 */
package quabedex.base;

import java.util.Iterator;
import java.util.LinkedList;

public class NameTree extends NameTreeNode {

	private int size;

	public NameTree() {
		super();
		left = null;
		size = 0;
	}

	public NameTree(LinkedList list) {
		super();
		left = null;
		size = 0;
		for (Named element : (LinkedList<Named>) list) {
			add(element);
		}
	}

	public final boolean contains(String key) {
		Named rc = get(key);
		return rc != null;
	}

	public final void add(Named element) {
		String key = element.getName();
		// Elements with a null name are neither stored nor counted. Duplicate names are stored and
		// counted, and get returns the first match the search reaches.
		if (key != null) {
			size++;
			if (left != null) {
				insertNode(element);
			} else {
				left = new NameTreeNode(element);
			}
		}
	}

	public final Named get(String key) {
		Named rc = null;
		if (left != null) {
			rc = left.find(key);
		}
		return rc;
	}

	public final Iterator iterator() {
		LinkedList list = new LinkedList();
		if (left != null) {
			left.collect(list);
		}
		return list.iterator();
	}

	public final int size() {
		return this.size;
	}
}
