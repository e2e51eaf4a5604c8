package dev.env.videotomp3.activity;

import dev.env.videotomp3.main.BaseWizard;

/**
 * The screen that ConvertService's notification opens for SOURCE_ACTIVITY_MIX. Nothing in the app
 * starts a mix, so it has no content of its own.
 */
public class MixerActivity extends BaseWizard {
}
