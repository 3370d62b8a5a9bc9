/*
 * Flattens a task result document and its task model into a DocumentDetails record of type
 * TASK_RESULT. The document supplies the sales point, modification date, state and images. Its
 * TaskResult supplies the id, closed flag, comment, value, completer, tags and user id. The model
 * supplies the title, description, division, requester and task user. Client and sales point may
 * be null and only fill the client name and address. The document, its task result, its image
 * location list and the model must be non-null.
 */
package net.jalraro.eorder2.util;

import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.DocumentDetails;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.TaskModel;
import net.jalraro.eorder2.entity.data.TaskResultDocument;

public class TaskResultDocumentUtils {


    public static DocumentDetails createDocumentDetails(TaskResultDocument document, TaskModel model, SalesPoint salesPoint, Client client) {
        DocumentDetails details = new DocumentDetails();

        if(client!=null)
            details.setClientName(client.getName());

        if(salesPoint !=null)
            details.setSalesPointAddress(salesPoint.getAddress());

        details.setSalespointId(document.getSalesPointId());
        // Concatenating with an empty string turns the user id into its string form.
        details.setUserId(document.getTaskResult().userId + "");

        details.setLastModifiedDate(document.getLastModifiedDate());

        details.setTitle(model.title);
        details.setDescription(model.description);

        details.setDocumentType(DocumentType.TASK_RESULT);

        details.setDivisionId(model.divisionId);
        // The details' document id is the task result's id, not an id taken from the document
        // itself.
        details.setDocumentId(document.getTaskResult().taskResultId);
        details.setDocumentState(document.getState());
        details.setClosed(document.getTaskResult().isClosed);

        details.setTaskUserId(model.userId);
        details.setComment(document.getTaskResult().comment);
        details.setValue(document.getTaskResult().value);
        details.setRequesterUser(model.user);
        details.setCompleterUser(document.getTaskResult().user);

        details.setImageLocations(document.getImageLocations());
        // The count is taken from the list size at build time.
        details.setImageCount(document.getImageLocations().size());

        details.setTags(document.getTaskResult().tags);


        details.setTaskUserId(model.userId);

        return details;
    }
}
