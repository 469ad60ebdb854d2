package com.lantenex.android.britishgas.view.cells;

/*
 * Basic interface to notify when the matrix is loaded
 */
public interface MatrixListener {
    /**
     * Called from onPostExecute on the UI thread once the matrix load has finished.
     */
    public void onMatrixLoaded();
}
