package dev.env.videotomp3;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.os.AsyncTask;
import android.os.Build;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.squareup.picasso.Picasso;

import dev.env.videotomp3.device.Device;
import dev.env.videotomp3.device.DeviceBassBoost;
import dev.env.videotomp3.device.DeviceEqualizer;
import dev.env.videotomp3.device.DocumentsStandIn;
import dev.env.videotomp3.device.MediaStandIn;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;

/**
 * Device stand-in: the boot. Robolectric uses this class in place of AppMain. It gives the device
 * the host's CPU ABI and fresh audio effects, registers the media store and the documents provider,
 * answers the scan broadcast for files with the media scanner, runs AppMain's start, and then makes
 * Debian's ffmpeg the binary that FFmpeg.execute runs (filesDir/ffmpeg).
 */
public class TestAppMain extends AppMain {

    /** Registers a provider as the device's own, not as one of the app's components. */
    private void register(ContentProvider provider, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        provider.attachInfo(this, info);
        ShadowContentResolver.registerProviderInternal(authority, provider);
    }

    @Override
    public void onCreate() {
        String arch = System.getProperty("os.arch");
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI",
                arch.equals("aarch64") ? "arm64-v8a" : arch.equals("amd64") ? "x86_64" : arch);
        DeviceEqualizer.resetDevice();
        DeviceBassBoost.resetDevice();
        register(new MediaStandIn(), "media");
        register(new DocumentsStandIn(), DocumentsStandIn.AUTHORITY);
        // The media scanner rescans a file whose scan is asked for by broadcast.
        IntentFilter scanFile = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFile.addDataScheme("file");
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Device.scan(context, new File(intent.getData().getPath()));
            }
        }, scanFile);
        // Each boot is a new process: drop the singletons that an earlier test's application made
        // (their threads and loopers are gone).
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        // The library's debug check does flags &= FLAG_DEBUGGABLE on the ApplicationInfo it reads;
        // a device hands it a copy, Robolectric its package manager's own, which that uninstalls.
        int flags = getApplicationInfo().flags;
        super.onCreate();
        getApplicationInfo().flags = flags;
        AsyncTask<?, ?, ?> load = ReflectionHelpers.getField(getFFMPEG(), "ffmpegLoadLibraryAsyncTask");
        try {
            if (load != null) {
                load.get();
            }
            File binary = new File(getFilesDir(), "ffmpeg");
            FileWriter script = new FileWriter(binary);
            script.write("#!/bin/sh\nexec ffmpeg \"$@\"\n");
            script.close();
            binary.setExecutable(true);
        } catch (Exception e) {
            throw new IllegalStateException("the device's ffmpeg can't be installed", e);
        }
    }
}
