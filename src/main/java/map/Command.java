/*
 * Builds command records through static factories that fill codes and value; setTiming changes
 * delay or duration only for arguments other than -1 and returns the same object for chaining.
 */
package map;

final public class Command {
	
	public static Command createText( String x ){
		return create(new int[]{10},x);
	}
	public static Command createTimed(String x,int count){
		return create(new int[]{0,count},x).setTiming(-1, 13);
	}
	public static Command create(int[] cmd,Object item){
		Command c = new Command();
		c.codes = cmd;
		c.value = item;
		return c;
	}
	
	final public Command setTiming( int d,int p){
		if( d != -1){
			delay = d;
		}
		if( p != -1 ){
			duration = p;
		}
		return this;
	}
	
	public int offset=0;
	public boolean visible =true,enabled = true;
	public int[] codes;
	public Object value;
	public int count;
	public int delay;
	public int duration;
	
}
