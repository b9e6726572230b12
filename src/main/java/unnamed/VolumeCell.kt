package unnamed

import org.apache.poi.ss.usermodel.Cell
import util.Util

// Turns a volume cell into a range: "до ..." and "больше ..." become fixed bounds
internal object VolumeCell : (Int, Cell) -> Pair<Int, String> {
    /**
     * Index shifts by 1. Units, spaces and dots are removed before matching.
     */
    override fun invoke(i: Int, c: Cell): Pair<Int, String>
            = (i + 1) to with(Util) { c.stringCellValue.remove("куб.м", " ", ".") }.let {
        when {
            // Checked before "больше", so text containing both maps here.
            it.contains("до") -> "0-23"
            it.contains("больше") -> "65,1-9007199254740991"
            else -> it
        }
    }
}
