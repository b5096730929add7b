package com.jalbebex.lib.video;

/** The playback ("rec") screen: the recording's URL plays as in PlayActivity. */
public class PlayBackActivity extends PlayActivity {
}
