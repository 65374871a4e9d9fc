/*
 * Callback that receives the new on/off state after a toggle.
 */
package com.obvelia.ui;

public interface ToggleListener
{
	void onToggle(boolean toggleState);
}
