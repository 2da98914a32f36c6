package game;

// A shortcut of the skill bar; values[3] = -1 clears it.
final class SkillSlot {

	/**
	 * Starts zeroed, so a new slot is not a cleared one; values[3] = -1 marks that.
	 */
	final int[] values = new int[4];
}
