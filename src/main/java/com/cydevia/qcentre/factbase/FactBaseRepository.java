/*
 * Stores factbases as XML files under a base folder and loads them back into FactElement trees.
 * storeFactBase turns the tree into nested XML through writeElement and writes it at the path
 * getFile builds. loadFactBase finds a file through findFile, either by exact tag or, for a null
 * tag, by the last name after sorting, and rebuilds the tree with readElement. writeElement and
 * readElement mirror each other: tag names carry the kind, id attributes carry the id, and child
 * property elements carry the properties.
 */
package com.cydevia.qcentre.factbase;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A folder of factbases, one XML file each, at projectId/id/tag.xml. Tags made from the start
 * time sort by time, so the newest is the last by name.
 */
public class FactBaseRepository {

    protected File folder;

    public FactBaseRepository(File folder) {
        this.folder = folder;
    }

    /**
     * Writes the factbase as plain XML. Both flags are false for every caller: the file is written
     * uncompressed and replaces any file of the same tag.
     */
    public void storeFactBase(IFactBase factBase, boolean compressed, boolean incremental) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("factbase");
        root.setAttribute("id", factBase.getId());
        root.setAttribute("project", factBase.getProjectId());
        root.setAttribute("tag", factBase.getTag());
        doc.appendChild(root);
        // The cast needs a FactElement root, as FactBaseFactory makes; the tree is written
        // depth-first under the factbase element.
        writeElement(doc, root, (FactElement) factBase.getRootElement());

        File file = getFile(factBase.getId(), factBase.getProjectId(), factBase.getTag());
        // Creates the project and id folders on the first store; the StreamResult then overwrites
        // any file with the same tag.
        file.getParentFile().mkdirs();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // A namespace-qualified output property that sets the indent width to two spaces where the
        // transformer supports it.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.transform(new DOMSource(doc), new StreamResult(file));
    }

    /**
     * A null tag asks for any factbase of the id and project.
     */
    public boolean exists(String id, String projectId, String tag, boolean compressed) {
        return findFile(id, projectId, tag) != null;
    }

    /**
     * A null tag loads the newest factbase of the id and project.
     */
    public IFactBase loadFactBase(String id, String projectId, String tag, boolean compressed) throws Exception {
        File file = findFile(id, projectId, tag);
        if (file == null) {
            throw new Exception("No factbase " + id + " of project " + projectId + " in " + folder);
        }
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        FactElement rootElement = null;
        // Keeps the last element child of the root. A file written by storeFactBase has exactly
        // one, the tree root, so rootElement stays null only for a file without one.
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                rootElement = readElement((Element) node);
            }
        }
        return new FactBase(root.getAttribute("id"), root.getAttribute("project"), root.getAttribute("tag"),
                rootElement);
    }

    protected File getFile(String id, String projectId, String tag) {
        return new File(new File(new File(folder, projectId), id), tag + ".xml");
    }

    /**
     * With a tag, the result is the exact file, or null if that is not a regular file. Without a
     * tag, the folder's entries are sorted by path and the last is taken. Tags of the fixed-width
     * digit form made from the start time sort by name in time order, so this is the newest. A
     * missing folder makes listFiles return null, and so null is returned.
     */
    protected File findFile(String id, String projectId, String tag) {
        if (tag != null) {
            File file = getFile(id, projectId, tag);
            return file.isFile() ? file : null;
        }
        File[] files = new File(new File(folder, projectId), id).listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        return files[files.length - 1];
    }

    protected void writeElement(Document doc, Element parent, FactElement element) {
        Element node = doc.createElement(element.getKind());
        node.setAttribute("id", element.getId());
        parent.appendChild(node);
        Iterator iter = element.getProperties().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry property = (Map.Entry) iter.next();
            Element propertyNode = doc.createElement("property");
            propertyNode.setAttribute("name", (String) property.getKey());
            // String.valueOf writes a null value as the text null, and every value reads back as a
            // String.
            propertyNode.setAttribute("value", String.valueOf(property.getValue()));
            node.appendChild(propertyNode);
        }
        iter = element.getChildren().iterator();
        while (iter.hasNext()) {
            writeElement(doc, node, (FactElement) iter.next());
        }
    }

    protected FactElement readElement(Element node) {
        FactElement element = new FactElement(node.getNodeName(), node.getAttribute("id"));
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element)) {
                continue;
            }
            Element childElement = (Element) child;
            // A child named property is read as a property and any other element as a child
            // element; none of the three kinds uses that name, so the round trip keeps the two
            // apart.
            if ("property".equals(childElement.getNodeName())) {
                element.setProperty(childElement.getAttribute("name"), childElement.getAttribute("value"));
            } else {
                element.addChild(readElement(childElement));
            }
        }
        return element;
    }
}
