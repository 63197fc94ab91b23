/*
 * Node of a self-balancing tree ordered by getName(). insert places an element, recomputes this
 * node's height and balance, and returns the balance. The parent then rotates that child when the
 * balance magnitude exceeds one. find descends by name comparison, and collect walks the tree in
 * order.
 */
package quabedex.base;

import java.util.LinkedList;

class NameTreeNode {
	
	private Named key;
	/**
	 * A leaf has height 0, and balance is the right height minus the left height.
	 */
	private int height;
	private int balance;
	NameTreeNode left;
	private NameTreeNode right;

	NameTreeNode() {
		super();
		
	}

	NameTreeNode(Named element) {
		key = element;
		height = 0;
		left = null;
		right = null;
	}

	public int insert(Named element) {
		int c = element.getName().compareTo(key.getName());
		if (c < 0) {
			if (left != null) {
				// insertNode inserts into the left child and replaces it with its rebalanced form
				// when needed.
				this.insertNode(element);
			} else {
				left = new NameTreeNode(element);
			}
		} else {
			if (right != null) {
				if (Math.abs(right.insert(element)) > 1) {
					this.right = this.right.rebalance();
				}
			} else {
				right = new NameTreeNode(element);
			}
		}

		int leftheight = 0;
		if (left != null) {
			leftheight = left.height + 1;
		}
		int rightheight = 0;
		if (right != null) {
			rightheight = right.height + 1;
		}
		// Example: a left child of height 0 and no right child give leftheight 1, rightheight 0,
		// balance -1 and height 1.
		balance = rightheight - leftheight;

		int newheight = leftheight;

		if (rightheight > newheight) {
			newheight = rightheight;
		}
		this.height = newheight;
		return this.balance;
	}

	protected final Named find(String key) {
		Named rc = null;
		if (this.key != null) {
			int r = key.compareTo(this.key.getName());
			if (r < 0) {
				if (this.left != null) {
					rc = this.left.find(key);
				}
			} else {
				if (r > 0) {
					if (this.right != null) {
						rc = this.right.find(key);
					}
				} else {
					rc = this.key;
				}
			}
		}
		return rc;
	}

	protected final void insertNode(Named element) {
		if (Math.abs(left.insert(element)) > 1) {
			this.left = this.left.rebalance();
		}
	}

	private NameTreeNode rebalance() {
		NameTreeNode rc;

		// check if we are outofbalance right
		if (balance > 0) {
			// we are
			if (right.balance > 0) {
				rc = rotateLeft(this);
			} else {
				right = rotateRight(right);
				rc = rotateLeft(this);
			}
		} else {
			// we are out of balance left...
			if (left.balance < 0) {
				rc = rotateRight(this);
			} else {
				left = rotateLeft(left);
				rc = rotateRight(this);
			}
		}
		return rc;
	}

	/**
	 * The right child moves up and hands its left subtree to nd. nd's height is updated before
	 * rc's because rc's height now depends on nd.
	 */
	private static NameTreeNode rotateLeft(NameTreeNode nd) {
		NameTreeNode rc = nd.right;
		NameTreeNode nw = nd.right.left;
		nd.right.left = nd;
		nd.right = nw;
		nd.updateHeight();
		rc.updateHeight();

		return rc;
	}

	private static NameTreeNode rotateRight(NameTreeNode nd) {
		NameTreeNode rc = nd.left;
		NameTreeNode nw = nd.left.right;
		nd.left.right = nd;
		nd.left = nw;
		nd.updateHeight();
		rc.updateHeight();
		return rc;
	}

	private void updateHeight() {
		int lHeight = 0;
		if (left != null) {
			lHeight = left.height + 1;
		}

		int rHeight = 0;
		if (right != null) {
			rHeight = right.height + 1;
		}
		height = lHeight;
		if (rHeight > height) {
			height = rHeight;
		}
	}

	public void collect(LinkedList<Named> list) {

		if (left != null) {
			left.collect(list);
		}
		if (key != null) {
			list.add(key);
		}
		if (right != null) {
			right.collect(list);
		}
	}

}
