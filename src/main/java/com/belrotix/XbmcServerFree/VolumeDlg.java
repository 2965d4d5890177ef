/*
 * Shows a dialog with a 0 to 100 slider that drives the bound service's volume. The slider starts
 * at the service's current volume, each change is applied to the service at once, and the value is
 * saved to settings only when a touch drag ends.
 */
package com.belrotix.XbmcServerFree;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.SeekBar;

public class VolumeDlg extends Dialog {
	private final XbmcApp app;
	private final MainActivity main;
	private SeekBar seekbar;
	
	public VolumeDlg(XbmcApp xbmc_app, MainActivity main_act) {
		super(main_act);
		app = xbmc_app;
		main = main_act;
	}
	
    /** Called when the dialog is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.volume);
        this.setTitle("Volume");
        seekbar = findViewById(R.id.vol_seek);
        seekbar.setMax(100);
        // The listener is attached before the initial setProgress, so that call can fire
        // onProgressChanged and send the current volume back to the service.
        seekbar.setOnSeekBarChangeListener(seekBarListener);
        seekbar.setProgress(app.mBoundService.getVolume());
    }
    
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar sb, int volume, boolean fromUser) {
			app.mBoundService.setVolume(volume);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekbar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekbar) {
			int volume = seekbar.getProgress();
			app.mSettings.saveVolume(volume);
		}    	
    };
}
