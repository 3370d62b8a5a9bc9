/*
 * Static helpers over any AbsClient subtype: two methods turn a client list into a parallel list
 * of names or client ids, one builds a time-based client id, and one compares two clients field by
 * field.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.entity.data.AbsClient;

public class ClientUtils {
    /**
     * The result keeps input order with one entry per client, so index i belongs to
     * clients.get(i); an empty input gives a new mutable empty list.
     */
    public static <T extends AbsClient> List<String> getClientNames(List<T> clients){
            if(Utils.isCollectionEmpty(clients)){
                return new ArrayList<String>(0);
            }
            List<String> out = new ArrayList<String>(clients.size());
            for(T client : clients){
                out.add(client.getName());
            }
            return out;
    }

    public static <T extends AbsClient> List<String> getIds(List<T> clients){
            if(Utils.isCollectionEmpty(clients)){
                return new ArrayList<String>(0);
            }
            List<String> out = new ArrayList<String>(clients.size());
            for(T client : clients){
               out.add(client.getClientId());
            }
            return out;
    }

   public static String generateId(){
        return "client-"+new Date().getTime();
    }


    /**
     * Two clients match only when client id, name and party identification all pass
     * Utils.isStringsEquealsIgnoreEmpty, checked in that order, returning false at the first
     * mismatch.
     */
    public static <T extends AbsClient> boolean isClientsEquel(T client1, T client2){
        if(!Utils.isStringsEquealsIgnoreEmpty(client1.getClientId(),client2.getClientId())){
            return false;
        }
        if(!Utils.isStringsEquealsIgnoreEmpty(client1.getName(),client2.getName())){
            return false;
        }
        if(!Utils.isStringsEquealsIgnoreEmpty(client1.getPartyIdentification(),client2.getPartyIdentification())){
            return false;
        }
        return true;
    }

}
