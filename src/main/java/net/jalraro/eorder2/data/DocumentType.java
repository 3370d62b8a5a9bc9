/*
 * Lists the document kinds and turns a collection of their constant names into enum values.
 */
package net.jalraro.eorder2.data;

import java.util.ArrayList;
import java.util.Collection;

import net.jalraro.eorder2.util.Utils;

public enum DocumentType {
		ORDER, REVALUATING, RETURN, CLIENT_PHOTO, SURVEY, TASK, TASK_RESULT,
		CASH_RECEIPT, OOS_DOCUMENT, PRICE_CHECK_DOCUMENT, VISIT_DOCUMENT;

		/**
		 * Keeps input order, so ["ORDER", "TASK"] gives [ORDER, TASK]. Input that
		 * Utils.isCollectionEmpty reports as empty gives a new empty list, and a name that matches
		 * no constant makes valueOf throw IllegalArgumentException.
		 */
		public static ArrayList<DocumentType> castFromStrings(Collection<String> stringCollection) {
			if(Utils.isCollectionEmpty(stringCollection)) {
				return new ArrayList<>(0);
			}

			ArrayList<DocumentType> documentTypeArrayList = new ArrayList<>(stringCollection.size());
			for(String str : stringCollection) {
				documentTypeArrayList.add(DocumentType.valueOf(str));
			}
			return documentTypeArrayList;
		}
}
