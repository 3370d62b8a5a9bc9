/*
 * Downloads the history sales database over HTTP with Retrofit and streams it into an app-private
 * file. rebuild creates the client and service from the root URL. downloadHistorySalesDBFile
 * raises the manager's lock flag while it writes, so a half-written file is not swapped in as the
 * live database.
 */
package net.jalraro.eorder2;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import net.jalraro.eorder2.exception.ResponseReadingException;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public class RetrofitServerRequest
{

    private final SalesApplication application;
    private final String rootUrl;

    private RetrofitServerRequestService service;

    public RetrofitServerRequest(SalesApplication application, String rootUrl)
    {
        this.application = application;
        this.rootUrl = rootUrl;
        rebuild();
    }

    /**
     * Builds a new OkHttp client with 30-second connect and read timeouts and HTTP/1.1 only,
     * replacing the service used by later downloads.
     */
    public void rebuild()
    {
        GsonConverterFactory gconFactory = GsonConverterFactory.create();

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder().baseUrl(rootUrl).addConverterFactory(gconFactory);

        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient().newBuilder();

        int timeout = 30;
        okHttpClientBuilder.connectTimeout(timeout, TimeUnit.SECONDS);
        okHttpClientBuilder.readTimeout(timeout, TimeUnit.SECONDS);

        okHttpClientBuilder.protocols(Arrays.asList(Protocol.HTTP_1_1));

        OkHttpClient httpClient = okHttpClientBuilder.build();
        retrofitBuilder.client(httpClient);

        Retrofit retrofit = retrofitBuilder.build();

        service = retrofit.create(RetrofitServerRequestService.class);
    }


    /**
     * Runs synchronously and blocks the calling thread. A non-success status only logs and closes
     * the error body, returning normally with no file written, while transport errors from execute
     * propagate as IOException.
     */
    public void downloadHistorySalesDBFile(String urlPath, String fileName, String fileExtension) throws IOException
    {
        HistorySalesDataBaseManager historySalesDataBaseManager = application.getObjectManager().getHistorySalesDataBaseManager();

        Call<ResponseBody> call = service.downloadHistorySalesDbWithDynamicUrlAsync(urlPath);
        Response<ResponseBody> response = call.execute();

        if (response.isSuccessful()) {
            Log.d("RetrofitServerRequest", "server contacted and has file");

            InputStream responseInputStream = null;
            try {
                if (response.body() != null) {
                    responseInputStream = response.body().byteStream();
                }

                //use the response to initialize an input stream
                BufferedInputStream input = new BufferedInputStream(responseInputStream, 1024);


                // For example, fileName history_salestemp with extension db writes
                // history_salestemp.db, the name the manager looks for. A null or empty extension
                // keeps the name as given.
                String fileNameWithExtension = fileName;

                if (fileExtension != null && !fileExtension.isEmpty() ) {
                    fileNameWithExtension += "." + fileExtension;
                }

                // Set before the file is opened, because openFileOutput in MODE_PRIVATE truncates
                // any existing file, and a file in that state must not be picked up.
                historySalesDataBaseManager.setNewHistorySalesDataBaseLocked(true);
                FileOutputStream output = application.openFileOutput(fileNameWithExtension, Context.MODE_PRIVATE);

                boolean complete = false;
                try
                {
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data, 0, 1024)) != -1)
                    {
                        output.write(data, 0, count);
                    }
                    // Set only after the last chunk is written, so an interrupted copy deletes the
                    // partial file in the finally block, while the lock is released in every case.
                    complete = true;
                } finally
                {
                    output.close();
                    if (!complete) {
                        application.deleteFile(fileNameWithExtension);
                    }
                    historySalesDataBaseManager.setNewHistorySalesDataBaseLocked(false);
                }

            } catch (IOException e) {
                e.printStackTrace();
                // Read and write failures surface as ResponseReadingException with the original
                // message.
                throw new ResponseReadingException("Not able to write downloaded History Sales DB to memory: " + e.getMessage());
            } finally {
                // Closing the body releases the underlying connection whether or not the copy
                // succeeded.
                if (response.body() != null) {
                    response.body().close();
                }
            }
        } else {
            Log.d("RetrofitServerRequest", "server contact failed");
            if (response.errorBody() != null) {
                response.errorBody().close();
            }
        }
    }


    public interface RetrofitServerRequestService
    {
        /**
         * Streaming keeps the body unbuffered, so a large database is read in chunks. Url lets
         * each call supply its own path or full address, resolved against the base URL.
         */
        @Streaming
        @GET
        Call<ResponseBody> downloadHistorySalesDbWithDynamicUrlAsync(@Url String url);
    }

}
