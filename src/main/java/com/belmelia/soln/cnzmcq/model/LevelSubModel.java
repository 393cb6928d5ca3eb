/*
 * Sub-level record with an id, a name and a list of AttemptModel entries.
 */
package com.belmelia.soln.cnzmcq.model;

import java.util.ArrayList;

public class LevelSubModel {
    public long id;
    public ArrayList<AttemptModel> attemptModels;
    public String name;
}
