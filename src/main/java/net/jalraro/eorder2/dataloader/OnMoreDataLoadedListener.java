/*
 * Callback that receives a batch of data once a loader has fetched it.
 */
package net.jalraro.eorder2.dataloader;

public interface OnMoreDataLoadedListener<Data> {

    void onMoreDataLoaded(Data data);
}
