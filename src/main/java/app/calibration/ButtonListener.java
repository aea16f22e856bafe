/*
 * Dialog button handler that dispatches on a mode fixed at construction: 0 goes to cancelAction, 1
 * to dismissAction and other values to nothing. Both handlers are empty, so a click has no effect
 * beyond the dialog's own behaviour.
 */
package app.calibration;

import android.content.DialogInterface;

public final class ButtonListener implements DialogInterface.OnClickListener
{
	public final int mode;

	public ButtonListener(int param)
	{
		mode = param;
	}

	private final void cancelAction(DialogInterface dialog, int which)
	{
	}

	private final void dismissAction(DialogInterface dialog, int which)
	{
		
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		switch (this.mode)
		{
		case 0:
			this.cancelAction(dialog, which);
			break;
		case 1:
			this.dismissAction(dialog, which);
			break;
		}
	}
}
