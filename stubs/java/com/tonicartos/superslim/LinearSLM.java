// Stand-in for SuperSLIM's LinearSLM, which no registry serves: the id of the linear section
// layout, the one LayoutManager uses for every section.
package com.tonicartos.superslim;

public class LinearSLM {
    public static final int ID = 1;
}
