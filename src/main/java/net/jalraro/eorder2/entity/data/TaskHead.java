/*
 * Holds a summary of one task in public fields, with no JSON binding or logic. The fields are its
 * id, mandatory flag, text, tags, teams and users, requester, last change, state, one image
 * location and its sales point.
 */
package net.jalraro.eorder2.entity.data;

import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.onlinedata.User;

public class TaskHead {

    public String taskId;
    public boolean isMandatory;
    public String title;
    public String description;
    public List<String> tags;
    public List<Team> teams;
    public List<User> users;
    public String requesterName;
    public Date lastModifiedDate;
    public Order.State state;
    public String imgLocation;
    public SalesPoint salesPoint;
}
