/*
 * Plain holder for customer list filters: a sales point id plus boolean flags for several kinds of
 * tasks, task results, priority visits and reminders. It has no JSON mapping and does not extend
 * Entity.
 */
package net.jalraro.eorder2.entity.data;

public class CustomerFilters {
	public String salesPointId;
	public boolean hasTasks;
	public boolean hasPublicTasks;
	public boolean hasSpecialTasks;
	public boolean hasExpiringTasks;
	public boolean hasTaskResults;
	public boolean hasPriorityVisits;
	public boolean hasReminders;
}
