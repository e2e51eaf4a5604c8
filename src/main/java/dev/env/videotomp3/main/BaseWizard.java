package dev.env.videotomp3.main;

import android.support.v7.app.ActionBarActivity;

/**
 * Base of the app's screens that work on one output file.
 */
public class BaseWizard extends ActionBarActivity {
    /** The file that the screen works on. */
    protected String outputFileString;
    /** Set once the tag editor has saved, so that it closes. */
    protected boolean dismissMetaPage;
}
