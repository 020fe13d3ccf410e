// Stand-in for the host's style types (see README): marks a widget as a skin the style service styles.
package com.ibm.workplace.ui.widgets.skins;

public interface StyledSkin {
}
