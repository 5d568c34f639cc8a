package com.mivorio.dev28487.app291146;

import android.os.AsyncTask;

/**
 * The base type of the track-info lookups, so that a screen keeps whichever one runs in one field
 * and cancels it. A cancelled lookup reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
