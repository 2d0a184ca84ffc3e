/*
 * Contract between WatchManager and an observer of a selection: the manager asks the selection
 * whether an element matches, calls activate to get a receiver for the matched content, calls
 * deactivate when that content ends, and calls close when the watch is removed.
 */
package cn.dravifen.cise.xdbquery.stream;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

public interface Watch {
    public Selection getSelection();
    public void setPipelineConfiguration(PipelineConfiguration pipe);
    public void setNamespaceResolver(NamespaceResolver resolver);
    public void setOriginDepth(int depth);
    public int getOriginDepth();
    public Receiver activate(int locationId, int matchKind) throws ValidationException;
    public void deactivate(int locationId) throws XPathException;
    public void close() throws XPathException;
}
