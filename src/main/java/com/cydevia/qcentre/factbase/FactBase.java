/*
 * Holder for one factbase's id, project id, tag and root element, as written and read by the
 * repository. The four values are set only in the constructor, while the element tree under the
 * root can still grow.
 */
package com.cydevia.qcentre.factbase;

public class FactBase implements IFactBase {

    protected String id;
    protected String projectId;
    protected String tag;
    protected IStructureElement rootElement;

    public FactBase(String id, String projectId, String tag, IStructureElement rootElement) {
        this.id = id;
        this.projectId = projectId;
        this.tag = tag;
        this.rootElement = rootElement;
    }

    public String getId() {
        return id;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getTag() {
        return tag;
    }

    public IStructureElement getRootElement() {
        return rootElement;
    }
}
