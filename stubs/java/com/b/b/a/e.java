// Stand-in for the divider library's visibility provider, known only by its short name com.b.b.a.e.
// Written from the app's caller (UnitFragment): a(groupCount, groupIndex) answers 0 for no spacing
// after that row, anything else for spacing.
package com.b.b.a;

public interface e {
    int a(int groupCount, int groupIndex);
}
