/*
 * Sales point mapped for Jackson with unknown keys ignored. Its copy constructor gives the copy
 * its own lists: price lists, types, tag ids and visits go into fresh ArrayLists, which are empty
 * when the source list is null. All other fields, including client and visitsJson, are assigned by
 * reference and stay shared with the source.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SalesPoint extends AbsSalesPoint {

    public SalesPoint(){}

    /**
     * The source must be non-null, since its fields and getters are read directly.
     */
    public SalesPoint(SalesPoint salespoint){
        address = salespoint.address ;
        clientId = salespoint.clientId;
        client= salespoint.client;
        phone= salespoint.phone;

        priceLists = new ArrayList<>(); if(salespoint.getPriceLists() != null){priceLists.addAll(salespoint.getPriceLists());}
        region = salespoint.region;
        salesPointId = salespoint.salesPointId;

        salesPointTypes = new ArrayList<>(); if(salespoint.getSalesPointTypes()!= null) {salesPointTypes.addAll(salespoint.getSalesPointTypes());}
        salesPointTagIds = new ArrayList<>(); if(salespoint.getSalesPointTagIds()!= null) {salesPointTagIds.addAll(salespoint.getSalesPointTagIds()); }

        shopChain = salespoint.shopChain;

        visits = new ArrayList<>(); if(salespoint.getVisits()!=null) {visits.addAll(salespoint.getVisits());}
        visitsJson = salespoint.visitsJson;

        contactPerson = salespoint.contactPerson;
        shopLevel = salespoint.shopLevel;
        city = salespoint.city;
    }
}
