/*
 * Serializable parent row with an id, name and total_tests, plus its list of StatSubjectsChlModel
 * children.
 */
package com.belmelia.soln.cnzmcq.model;

import java.io.Serializable;
import java.util.ArrayList;

public class StatSubjectsMstModel implements Serializable {
    public String id;
    public String name;
    public long total_tests;
    public ArrayList<StatSubjectsChlModel> subjectsChlModels;
}
