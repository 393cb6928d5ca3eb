/*
 * Top-level entry with an id, a name and a child list of LevelSubModel entries.
 */
package com.belmelia.soln.cnzmcq.model;

import java.util.ArrayList;

public class LevelMainModel {
    public long id;
    public String name;
    public ArrayList<LevelSubModel> child;
}
