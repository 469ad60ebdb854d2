package com.lantenex.android.britishgas.testing;

public interface ResultListener
{
    ///<summary>
    /// Called with the result of an async task.
    ///</summary>
    ///<param name="requestCode">The request code.</param>
    ///<param name="result">The result from the async task.</param>
    void onResult(int requestCode, String result);
}
