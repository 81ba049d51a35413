/*
 * Attribute index constants for a RecyclerView styleable array; each index constant gives the
 * position of its attribute in the RecyclerView int array.
 */
package android.support.v7.d;

public final class a
{
	public static final class styleable
	{
		public static final int RecyclerView_android_orientation = 0;
		public static final int RecyclerView_layoutManager = 1;
		public static final int RecyclerView_reverseLayout = 2;
		public static final int RecyclerView_spanCount = 3;
		public static final int RecyclerView_stackFromEnd = 4;
		public static final int[] RecyclerView = { 16842948, 2130837651, 2130837710, 2130837722, 2130837728 };
	}
}
