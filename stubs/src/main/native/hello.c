/* Stand-in for the vendor's native ECG DSP library "hello": EcgUtil loads it by name; the filtering
 * itself is done in Java by com.gaoxin.proxy.controller.EcgDspProxy (stubs). */
