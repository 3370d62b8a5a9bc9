package net.jalraro.eorder2.onlinedata.misc;

import java.util.List;

import net.jalraro.eorder2.entity.data.ClientInvoice;

import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Separate service for the client-balance endpoint.
 */
public interface SanitexService {

    /**
     * req and speccode are fixed in the path; the host is the invoices URL setting. posId is
     * appended as posid.
     */
    @GET("/?req=GetClientBalance&speccode=serv")
    List<ClientInvoice> getInvoices(@Query("posid") String posId);
}
