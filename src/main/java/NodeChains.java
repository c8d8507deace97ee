public final class NodeChains {

	public static AnimatedSprite[][] nodeLists;

	/**
	 * All state is static, so any new instance resets all 12 lists to empty.
	 */
	public NodeChains() {
		nodeLists = new AnimatedSprite[12][0];

	}

	public static void append(int i, AnimatedSprite node) {
		int idx = nodeLists[i].length;
		nodeLists[i] = AnimatedSprite.shiftArray(nodeLists[i], idx, 1);
		nodeLists[i][idx] = node;
	}

	public static void truncate(int i, int newLen) {
		nodeLists[i] = AnimatedSprite.shiftArray(nodeLists[i], newLen, -1);
	}

	public final void remove(int i, AnimatedSprite node) {
		for (int idx = nodeLists[i].length; --idx >= 0;) {
			if (node == nodeLists[i][idx]) {
				truncate(i, idx);
				return;
			}
		}

	}

	public static final boolean link(AnimatedSprite first, AnimatedSprite second) {
		first.attachedTo = second;
		second.attachedTo = first;
		return true;
	}

	/**
	 * The node must be linked, because a null attachedTo throws NullPointerException.
	 */
	public static final boolean unlink(AnimatedSprite node) {
		node.attachedTo.attachedTo = null;
		node.attachedTo = null;
		return true;
	}
}
