// Stand-in for RecyclerViewDivider's visibility factory (1.x), which no registry here serves.
// Written from the app's caller (UnitFragment): displayDividerForItem(groupCount, groupIndex)
// answers 0 for no spacing after that row, anything else for spacing.
package com.fondesa.recyclerviewdivider.factory;

public abstract class VisibilityFactory {
    public abstract int displayDividerForItem(int groupCount, int groupIndex);
}
