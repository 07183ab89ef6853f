package com.SolsaZa.HatemEraqi;

import android.os.AsyncTask;

/**
 * The slot of a screen's cache-sync task, which the screen cancels when it stops.
 */
abstract class BackgroundTask extends AsyncTask {
}
