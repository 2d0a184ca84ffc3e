package cn.dravifen.cise.xdbquery.xqj;

import net.sf.saxon.xqj.SaxonXQDataSource;

/**
  * <p>The XQDataSource under XBusDataSource. Saxon's own data source supplies the properties, log
  * writer and login timeout; subclasses supply the connections.</p>
  */
public abstract class XBusXQDataSource extends SaxonXQDataSource
{
}
