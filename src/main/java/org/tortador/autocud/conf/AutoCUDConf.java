/*
 * Loads a table of handler names mapped to class names from an XML resource found through the
 * thread's context class loader, and makes it available for lookup. The constructor passes the
 * filter config to the parent and then runs init, which registers ItemHandler for "item" tags on a
 * SAX parser and parses the resource. Each item tag's "name" and "class" attributes go into the
 * shared map. The two getters only read that map, so they see the data once construction has
 * finished.
 */
package org.tortador.autocud.conf;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;

import org.tortador.config.AbstractConfiguration;
import org.tortador.event.Event;
import org.tortador.event.Handler;
import org.tortador.util.Collector;
import org.tortador.xml.SimpleSAXParser;
import org.tortador.xml.SimpleTag;

public class AutoCUDConf extends AbstractConfiguration {

    private static final String CONF_PATH = "org/tortador/autocud/conf/tortador.xml";
    private Map map;

    public AutoCUDConf(FilterConfig config){
        super(config);
        init();
    }
    
    private void init(){
        
        // The map must exist before parsing, because ItemHandler writes into it during parse.
        map = new HashMap();
        
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream is = null;
        
        try{
            
            is = loader.getResourceAsStream(CONF_PATH);
            SimpleSAXParser parser = new SimpleSAXParser();
            parser.addListener(new SimpleTag(null, ItemHandler.TAG_NAME), new ItemHandler());
            
            parser.parse(is);
            
        }finally{
            // Runs even when parsing throws, so the resource stream is released on every path.
            Collector.release(is);
        }
        
    }
    
    /**
     * Names come back in HashMap iteration order, so callers must not rely on any order.
     */
    public String[] getHandlerNames(){
    	return (String[])map.keySet().toArray(new String[0]);
    }
    
    public String getHandlerClassName(String name){
    	return (String)map.get(name);
    }
    
    class ItemHandler implements Handler{
        static final String TAG_NAME = "item";
        
        public void action(Event e) {
            
            SimpleTag tag = (SimpleTag)e;
            String name = tag.getAttribute("name");
            String clazz = tag.getAttribute("class");
            // A repeated name replaces the class stored by an earlier item tag, so the last one
            // wins.
            map.put(name, clazz);
        }
        
    }
}
