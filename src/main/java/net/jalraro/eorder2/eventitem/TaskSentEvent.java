/*
 * Mutable event carrying a task id, its sales point id and an order state; the empty constructor
 * leaves all three null.
 */
package net.jalraro.eorder2.eventitem;

import net.jalraro.eorder2.entity.data.Order;

public class TaskSentEvent {
    public String taskId;
    public String salesPointId;
    public Order.State state;

    public TaskSentEvent(String taskId, String salesPointId, Order.State state) {
        this.taskId = taskId;
        this.salesPointId = salesPointId;
        this.state = state;
    }

    public TaskSentEvent() {

    }

}
