/*
 * Holds a client's JSON fields (id, name, party identification) and derives credit and block
 * figures from its list of division records, which is kept out of JSON. Every derived getter
 * returns early when that list is null or empty, then walks it once: one sums available credit,
 * one finds the smallest, one counts blocked divisions. The two credit getters skip divisions with
 * no credit value and return null rather than zero when none has one, so callers can tell "no
 * data" from a real zero.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.math.BigDecimal;
import java.util.List;

import net.jalraro.eorder2.data.json.JsonClient;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbsClient  extends Entity implements JsonClient
{
    @JsonProperty(value = "clientid",
    required = false)
    protected String clientId;

    @JsonProperty(value = "name",
    required = false)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    protected String name;

    @JsonProperty(value = "partyidentification",
    required = false)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    protected String partyIdentification;

    /**
     * Populated by callers through the setter; never read from or written to JSON.
     */
    @JsonIgnore
    protected List<DivisionClient> divisionClients;

    public String getClientId()
    {
        return clientId;
    }

    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getPartyIdentification()
    {
        return partyIdentification;
    }

    public void setPartyIdentification(String partyIdentification)
    {
        this.partyIdentification = partyIdentification;
    }

    public List<DivisionClient> getDivisionClients()
    {
        return divisionClients;
    }

    public void setDivisionClients(List<DivisionClient> divisionClients)
    {
        this.divisionClients = divisionClients;
    }

    @JsonIgnore
    public BigDecimal getTotalAvailableCreditLimit()
    {
        BigDecimal totalAvailableCredit = null;
        if (this.divisionClients == null || this.divisionClients.size() == 0)
        {
            return totalAvailableCredit;
        }

        for (DivisionClient divisionClient : this.divisionClients)
        {
            if (divisionClient.getAvailableCredit() != null)
            {
                if (totalAvailableCredit == null)
                {
                    totalAvailableCredit = BigDecimal.ZERO;
                }
                totalAvailableCredit = totalAvailableCredit.add(divisionClient.getAvailableCredit());
            }
        }

        return totalAvailableCredit;
    }

    @JsonIgnore
    public BigDecimal getMinAvailableCredit()
    {
        BigDecimal minAvailableCredit = null;
//получаем минимальный остаток доступного кредита
        if (this.divisionClients == null || this.divisionClients.size() == 0)
        {
            return minAvailableCredit;
        }

        for (DivisionClient divisionClient : this.divisionClients)
        {
            if (divisionClient.getAvailableCredit() != null)
            {
                if (minAvailableCredit == null)
                {
                    minAvailableCredit = divisionClient.getAvailableCredit();
                }
                else
                {
                    minAvailableCredit = minAvailableCredit.min(divisionClient.getAvailableCredit());
                }
            }
        }
        return minAvailableCredit;
    }

    @JsonIgnore
    public int getBlocketCount()
    {
        int bloketCount = 0;
        if (this.divisionClients == null || this.divisionClients.size() == 0)
        {
            return bloketCount;
        }

        for (DivisionClient divisionClient : this.divisionClients)
        {
            if (divisionClient.isBlocked())
            {
                bloketCount++;
            }
        }

        return bloketCount;
    }
}
