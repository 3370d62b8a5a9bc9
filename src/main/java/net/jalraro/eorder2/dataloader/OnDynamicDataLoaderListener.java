package net.jalraro.eorder2.dataloader;

/**
 * Paging callbacks. In this package, onPostExecute returns the offset the next page starts from.
 */
public interface OnDynamicDataLoaderListener<Params, Result> {

    /** Called before your background process */
    void onPreExecute();

    /** Called during background to proceed loading data */
    Result doInBackground(int offset, int limit, Params... params);

    /** Called when background process is done */
    int onPostExecute(Result entities);

    /** Called if process is cancelled **/
    void onCancelled();
}
