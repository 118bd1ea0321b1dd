/*
 * Reads a credited person from JSON, joins the first and last names into name, and orders persons
 * by ascending rank through Comparable.
 */
package com.ralnoren.android.api.model.broadcast.program;

import com.ralnoren.android.api.model.ModelHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgramPerson implements Comparable<ProgramPerson>, Serializable {
    public String personId;
    public String name;
    public String function;
    public String role;
    public int rank;

    public ProgramPerson(JSONObject programPersonJSON) throws JSONException {
        personId = ModelHelper.getCorrectStringValueFromJson(programPersonJSON, "person_id");

        String firstname = ModelHelper.getCorrectStringValueFromJson(programPersonJSON, "first_name");
        String lastname = ModelHelper.getCorrectStringValueFromJson(programPersonJSON, "last_name");

        // For example, "Ann" and "Lee" give "Ann Lee". With only one part that part is used, and
        // with neither part name stays null.
        if(firstname != null && lastname != null){
            name = firstname + " " + lastname;
        } else if (firstname != null) {
            name = firstname;
        } else if(lastname != null){
            name = lastname;
        }

        function = ModelHelper.getCorrectStringValueFromJson(programPersonJSON, "function");
        role = ModelHelper.getCorrectStringValueFromJson(programPersonJSON, "role");
        rank = ModelHelper.getCorrectIntegerValueFromJson(programPersonJSON, "rank");
    }

    @Override
    public int compareTo(ProgramPerson o) {
        // Explicit comparisons avoid int overflow from subtraction. Equal ranks return 0, so the
        // stable Collections.sort keeps them in their existing order; ranks 3, 1, 1 sort to 1, 1,
        // 3.
        int compareQuantity = this.rank;
        int compareQuantity2 = o.rank;
        //ascending order
        if(compareQuantity > compareQuantity2){
            return 1;
        }else if(compareQuantity < compareQuantity2){
            return -1;
        }else{
            return 0;
        }
    }
}
