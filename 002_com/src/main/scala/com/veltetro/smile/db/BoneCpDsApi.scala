package com.veltetro.smile.db

import com.jolbox.bonecp.BoneCPDataSource
import com.veltetro.smile.Conf

/**
 * The pooled data source (BoneCP) of a slick module, from its conf: jdbcDriver, url, username and
 * password. The driver class is loaded through the given class loader; the pool opens its
 * connections on first use.
 */
class BoneCpDsApi(conf: Conf, classLoader: ClassLoader) {

  lazy val dataSource: BoneCPDataSource = {
    val jdbcDriver = conf.getStringMust("jdbcDriver")
    Class.forName(jdbcDriver, true, classLoader)
    val ds = new BoneCPDataSource()
    ds.setClassLoader(classLoader)
    ds.setDriverClass(jdbcDriver)
    ds.setJdbcUrl(conf.getStringMust("url"))
    ds.setUsername(conf.getStringMust("username"))
    ds.setPassword(conf.getString("password").getOrElse(""))
    ds
  }

  def close(): Unit = dataSource.close()
}
