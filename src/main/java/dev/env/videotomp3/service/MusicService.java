/*
 * Briefly drives an equalizer on audio session 0, the global output mix, raising every band once a
 * second and then stopping itself. Each start releases any earlier equalizer and makes a new one.
 * If the equalizer can't be created, nothing is scheduled and the service stays started. The
 * posted Runnable runs on the thread that called onStart and reposts itself until count reaches
 * 10; it then calls stopSelf, and onDestroy releases the equalizer.
 */
package dev.env.videotomp3.service;

import android.app.Service;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

public class MusicService extends Service {
    private Equalizer equalizer;
    /**
     * A field that onStart never resets, so its value carries over from one start to the next.
     */
    private int count;
    private boolean supportEQ;
    private Handler handler;
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Started again: the earlier equalizer is let go before a new one is made.
        if (equalizer != null) {
            equalizer.release();
        }
        try {
            equalizer = new Equalizer(0, 0);
            equalizer.setEnabled(true);
            supportEQ=true;
        } catch (Exception ex) {
            Log.v("robin", "error:" + ex.toString());
            supportEQ=false;
        }

        if (supportEQ) {
            final short lowerEqualizerBandLevel = equalizer.getBandLevelRange()[0];
            final short upperEqualizerBandLevel = equalizer.getBandLevelRange()[1];

            handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        count++;
                        for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
                            // Each tick sets every band to the bottom of the range plus count
                            // millibels; for example, count 3 gives lower + 3.
                            equalizer.setBandLevel(i, (short) (count + lowerEqualizerBandLevel));
                        }
                    } catch (Exception ex) {
                        Log.v("robin", "error:" + ex.toString());
                    }finally{

                        if(count>=10) {
                            Log.v("robin","count="+count);
                            stopSelf();
                        }else {
                            handler.postDelayed(this, 1000);
                        }


                    }

                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (equalizer != null) {
            equalizer.release();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
