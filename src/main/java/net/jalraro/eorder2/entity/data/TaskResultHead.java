/*
 * Public-field holder for a task result's id, value, image location, last-modified date and tags.
 */
package net.jalraro.eorder2.entity.data;

import java.util.Date;
import java.util.List;

public class TaskResultHead
{
	public String taskResultId;
	public String value;
	public String imgLocation;
	public Date lastModifiedDate;
	public List<String> tags;
}
