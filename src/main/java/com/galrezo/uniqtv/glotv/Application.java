/*
 * Holds an installed app's display name and package name. Instances sort alphabetically by name,
 * ignoring case.
 */
package com.galrezo.uniqtv.glotv;

public class Application implements Comparable<Application>
{
    public String name;
    public String packageName;

    public Application(String name, String packageName)
    {
        this.name = name;
        this.packageName = packageName;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public int compareTo(Application other)
    {
        // Because case is ignored, "beta" sorts after "Alpha".
        return name.compareToIgnoreCase(other.name);
    }
}
