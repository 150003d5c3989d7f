/*
 * Data model for the Administration Tool's module list, filled from XML by the setup manager. Each
 * module entry can turn itself into an SFSObject that carries a derived custom flag and, when one
 * was loaded, its SVG icon.
 */
package com.smartfoxserver.v2.admin.services.modulesetup;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.LinkedList;
import java.util.List;

public class ModulesSetup
{
    public static final class ModuleConfig
    {
        public volatile String id;
        public volatile String name;
        public volatile String description;
        public volatile String className;
        public volatile String iconSvg;

        public volatile boolean spacing = false;

        // SFSObject serialization
        public ISFSObject toSFSObject()
        {
            ISFSObject obj = new SFSObject();
            obj.putUtfString("id", this.id);
            obj.putUtfString("name", this.name);
            obj.putUtfString("description", this.description);
            obj.putBool("spacing", this.spacing);
            obj.putBool("isCustom", this.isCustom());

            // The icon is optional: it stays null when no SVG file could be read, and the key is
            // then left out of the object.
            if (this.iconSvg != null) obj.putUtfString("iconSvg", this.iconSvg);

            return obj;
        }

        public boolean isCustom() { return this.className != null && !this.className.equals(""); }
    }

    public volatile List<ModuleConfig> modules = new LinkedList<>();
}
