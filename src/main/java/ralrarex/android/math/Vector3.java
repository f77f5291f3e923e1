/*
 * Plain mutable 3D float vector; both constructors start every component at zero.
 */
package ralrarex.android.math;

public final class Vector3 {
    public float x;
    public float y;
    public float z;

    
    public Vector3(){
    	this.x = this.y = this.z = 0.0f;
    }

    // alternative constructor; the argument is ignored
    public Vector3(byte unused){
    	this.x = 0.0f;
    	this.y = 0.0f;
    	this.z = 0.0f;
    }

}
