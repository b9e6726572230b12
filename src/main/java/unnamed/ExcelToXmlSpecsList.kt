/*
 * Pairs a cell's string value with its index plus nine, so index 0 becomes 9.
 */
package unnamed

import org.apache.poi.ss.usermodel.Cell

internal object ExcelToXmlSpecsList : (Int, Cell) -> Pair<Int, String> {
    override fun invoke(i: Int, c: Cell): Pair<Int, String> = (i + 9) to c.stringCellValue
}
