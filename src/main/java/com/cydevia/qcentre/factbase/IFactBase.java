package com.cydevia.qcentre.factbase;

/**
 * The facts of one checker's run on one project, named by id, project id and tag.
 */
public interface IFactBase {

    String getId();

    String getProjectId();

    String getTag();

    IStructureElement getRootElement();
}
