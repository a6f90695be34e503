/*
 * Common AsyncTask base for the request classes, also marked Cancelable.
 */
package com.evmevia.rollin.utils;

import android.os.AsyncTask;

import com.evmevia.rollin.interfaces.Cancelable;

public abstract class RollinRequest<I, P, O> extends AsyncTask<I, P, O> implements Cancelable {
}
