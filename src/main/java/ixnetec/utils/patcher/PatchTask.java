/*
 * Holds one deploy-file line as an action name plus up to three string arguments, which
 * PatchEngine matches against the action constants.
 */
package ixnetec.utils.patcher;

public class PatchTask 
{
	public static final String TARGET    = "target";
	public static final String COPY_FILE = "copyFile";
	public static final String COPY_ALL  = "copyAll";
	public static final String COPY_DIR  = "copyDir";
	public static final String MAKE_DIR  = "makeDir";
	public static final String PLUGIN    = "plugin";
	
	final String action;
	final String src;
	final String dst;
	final String extra;
	
	
	/**
	 * Leaves extra null; only plugin tasks read it, as the class name.
	 */
	public PatchTask(String action, String src, String dst)
	{
		this(action, src, dst, null);
	}
	
    public PatchTask(String action, String src, String dst, String extra)
    {
        this.action = action;
        this.src = src;
        this.dst = dst;
        this.extra = extra;
    }
	
	
    @Override
    public String toString()
    {
    	// A null dst prints as "--", and extra is never shown.
    	return String.format("{Task action: %s, src: %s, dst: %s}", action, src, (dst == null ? "--" : dst) );
    }
}
