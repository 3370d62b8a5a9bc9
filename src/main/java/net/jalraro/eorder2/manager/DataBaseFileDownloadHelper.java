package net.jalraro.eorder2.manager;

import net.jalraro.eorder2.HistorySalesDataBaseManager;
import net.jalraro.eorder2.ServerConnector;
import net.jalraro.eorder2.exception.RequestException;

/**
 * Downloads the history sales database file from a URL the server gave into the app's files
 * directory, under the set file name with the database extension.
 */
public class DataBaseFileDownloadHelper {

    private final ServerConnector serverConnector;
    private String url;
    private String fileName;

    public DataBaseFileDownloadHelper(ServerConnector serverConnector) {
        this.serverConnector = serverConnector;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The name without extension, e.g. "history_salestemp", the name HistorySalesDataBaseManager
     * swaps in.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Blocking; runs on the caller's thread. Throws RequestException type 5 when offline and type 1
     * when the download fails.
     */
    public void startHistorySalesDBDownload() throws RequestException {
        if (url == null || url.isEmpty() || fileName == null || fileName.isEmpty()) {
            throw new RequestException("History sales database url or file name is not set");
        }
        serverConnector.downloadFile(url, fileName, HistorySalesDataBaseManager.EXTENSION);
    }
}
