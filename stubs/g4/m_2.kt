// Stand-in for the UI engine: the handler of a method channel.
package g4

import f4.j_2
import f4.k_2

interface m_2 {
    fun r(call: j_2, result: k_2)
}
