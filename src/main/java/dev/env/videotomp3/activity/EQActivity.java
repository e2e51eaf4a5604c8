/*
 * Lets the user adjust a five-band equalizer and a bass boost attached to audio session 0, the
 * global output mix, and opens a music player to hear the result. onCreate builds each effect in
 * its own try block and records whether it could be created. It then reads the device's level
 * range and each band's starting level, and only after that wires the bass bar. The five band bars
 * share one listener that maps a bar to a band index and applies the new level. Both effects stay
 * alive until onDestroy releases them.
 */
package dev.env.videotomp3.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import dev.env.videotomp3.R;
import dev.env.videotomp3.main.BaseWizard;

public class EQActivity extends BaseWizard implements OnSeekBarChangeListener{

	private SeekBar seekBar1;
	private SeekBar seekBar2;
	private SeekBar seekBar3;
	private SeekBar seekBar4;
	private SeekBar seekBar5;
	
	private SeekBar seekBarBass;
	
	private TextView[] textViewBands;
	private int count;
	private Button buttonEQ;
	private Button buttonPlayer;
	
	/**
	 * Each band's level in millibels as read at startup; onProgressChanged offsets from these, so
	 * moving a bar never compounds earlier moves.
	 */
	private short[] currentLevels;
	
	private Equalizer equalizer;
	
	private BassBoost bassBoost;
	
	/**
	 * False when creating or enabling the Equalizer throws; band changes are then ignored, which
	 * also keeps the listener away from a null equalizer.
	 */
	private boolean supportEqualizer;
	private boolean supportBass;
	/**
	 * Lowest and highest band level in millibels from getBandLevelRange, read once and used to
	 * scale bar steps.
	 */
	private short lowerEqualizerBandLevel;
	private short upperEqualizerBandLevel;
	private AudioManager mAudioManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_eq);
	    
	    seekBar1 = (SeekBar)findViewById(R.id.seekBar1);
	    seekBar2 = (SeekBar)findViewById(R.id.seekBar2);
	    seekBar3 = (SeekBar)findViewById(R.id.seekBar3);
	    seekBar4 = (SeekBar)findViewById(R.id.seekBar4);
	    seekBar5 = (SeekBar)findViewById(R.id.seekBar5);
	    seekBarBass = (SeekBar)findViewById(R.id.seekBarBass);
	    
	    textViewBands = new TextView[5];
	    currentLevels =new short[5];
	    textViewBands[0] = (TextView)findViewById(R.id.textViewBand1);
	    textViewBands[1] = (TextView)findViewById(R.id.textViewBand2);
	    textViewBands[2] = (TextView)findViewById(R.id.textViewBand3);
	    textViewBands[3] = (TextView)findViewById(R.id.textViewBand4);
	    textViewBands[4] = (TextView)findViewById(R.id.textViewBand5);
	    
	    buttonPlayer = (Button)findViewById(R.id.button_player);
	    // Opens any app that answers the music-player action; if none exists a toast is shown
	    // instead of an exception escaping.
	    buttonPlayer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(EQActivity.this, "No music player found", Toast.LENGTH_SHORT).show();
				}
			}
		});
        
	    // The bars get this listener before the equalizer is created; onProgressChanged checks
	    // supportEqualizer for that case.
	    seekBar1.setOnSeekBarChangeListener(this);
	    seekBar2.setOnSeekBarChangeListener(this);
	    seekBar3.setOnSeekBarChangeListener(this);
	    seekBar4.setOnSeekBarChangeListener(this);
	    seekBar5.setOnSeekBarChangeListener(this);
	
	    try{
	    // Priority 0 on session 0, so the effect applies to the global output mix rather than to
	    // one player.
	    equalizer = new Equalizer(0,0);
	    equalizer.setEnabled(true);
	    supportEqualizer = true;
	    lowerEqualizerBandLevel = equalizer.getBandLevelRange()[0];
	    upperEqualizerBandLevel = equalizer.getBandLevelRange()[1];
	    
	    }
	    catch (Exception ex){
	    	Log.v("appdebug","error:"+ex.toString());
	    	supportEqualizer = false;
	    }
	    
	    try{ 	    
	    bassBoost = new BassBoost(0,0);
	    bassBoost.setEnabled(true);
	    supportBass=true;
	    // Bass strength runs 0 to 1000. Values under 10 show the bar at 0; otherwise 1000 maps to
	    // progress 100, as the listener below sets it.
	    int currentBass = bassBoost.getRoundedStrength();
	    if(currentBass>=10){
	    seekBarBass.setProgress(currentBass/10);}
	    else{
	    	seekBarBass.setProgress(0);
	    }
	    Log.v("appdebug","bass boost RoundedStrength="+bassBoost.getRoundedStrength());
	    Log.v("appdebug","bass boost StrengthSupported="+bassBoost.getStrengthSupported());
	    }
	    catch (Exception ex){
	    	Log.v("appdebug","error:"+ex.toString());
	    	supportBass = false;
	    }
	    
	    if(supportBass){
	    // Attached only after the initial setProgress above, so showing the current strength does
	    // not write it back; skipped entirely when bassBoost could not be set up.
	    seekBarBass.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) 
			{
				// Progress 0 to 100 times 10 gives strength 0 to 1000, e.g. progress 45 sets 450.
				bassBoost.setStrength((short)(progress*10));
				Log.v("appdebug","bass boost RoundedStrength="+bassBoost.getRoundedStrength());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
	    	
	    });
	    }
	    
	    if(supportEqualizer){
	    // The device may report more bands than the five bars; extra bands get no label and keep
	    // their level.
	    for(int i=0 ; i<equalizer.getNumberOfBands(); i++){
        	
        	if(i<textViewBands.length){
        		// getCenterFreq reports milliHertz, so dividing by 1000 gives Hz, e.g. 60000
        		// becomes "60Hz".
        		textViewBands[i].setText((equalizer.getCenterFreq((short)i)/1000) + "Hz");
        		currentLevels[i] = equalizer.getBandLevel((short)i);
        	}
        }
	    }
	    
	   
	}

	

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the screen ends its effects on the output mix.
		if (equalizer != null) {
			equalizer.release();
		}
		if (bassBoost != null) {
			bassBoost.release();
		}
	}



	@Override
	public void onProgressChanged(SeekBar seekbar, int progress,boolean fromUser) 
	{
		short indexBand = -1;
		// An id that matches no band bar leaves indexBand at -1, which the check below ignores.
		switch(seekbar.getId()){
		case R.id.seekBar1:
			indexBand = 0;
			break;
		case R.id.seekBar2:
			indexBand = 1;
			break;
			
		case R.id.seekBar3:
			indexBand = 2;
			break;
		
		case R.id.seekBar4:
			indexBand = 3;
			break;
		case R.id.seekBar5:
			indexBand = 4;
			break;
			
		}
		// A device with fewer bands has none for the later bars.
		if(indexBand != -1 && supportEqualizer && indexBand < equalizer.getNumberOfBands()){
		// Progress 15 keeps the starting level; the bar's 30 steps span the device's band level
		// range, e.g. 100 millibels a step for -1500 to 1500, so progress 20 gives start + 500.
		equalizer.setBandLevel(indexBand, (short)(currentLevels[indexBand]+(seekbar.getProgress()-15)*(upperEqualizerBandLevel-lowerEqualizerBandLevel)/seekbar.getMax()));
		Log.v("appdebug","indexBand="+indexBand);
		}
	}
	

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
		
	}
	
}
