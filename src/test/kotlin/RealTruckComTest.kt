/*
 * Runs auto.realtruck.RealTruckCom in a fresh folder and checks real.xlsx. It checks the sku
 * order, that a product row precedes its variant, the joined vehicle list, the bed slug and the
 * install video. It then deletes the sheet and runs again with answering = false, and the rows
 * must come out the same.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RealTruckComTest {
    @Test
    fun `writes product and variant rows with every path's vehicles, and again from the cache alone`() {
        val dir = StandIn.folder()
        StandIn.run("auto.realtruck.RealTruckCom", dir)
        val rows = StandIn.sheet(dir.resolve("real.xlsx"))
        // three makes of four are followed, each model, then three beds of four: three skus
        assertEquals(listOf("UX550", "UX550", "UX650", "UX650", "UX800", "UX800"), rows.map { it["sku"] })
        // Тип строки and auto are forCars' leading spec columns.
        assertEquals(listOf("product", "variant"), rows.take(2).map { it["Тип строки"] })
        // Vehicles are joined by ';', as CarUtil.auto stores them.
        assertEquals("2024||Ford||F-150;2024||Ford||Ranger;2024||Ram||1500;2024||Chevrolet||Silverado;2024||Chevrolet||Colorado", rows[0]["auto"])
        assertEquals("6.5 ft Bed", rows[2]["bedSlug"])
        assertEquals("https://youtu.be/vidUX800", rows[5]["install_video 1"])

        dir.resolve("real.xlsx").delete()
        StandIn.run("auto.realtruck.RealTruckCom", dir, answering = false)
        // The second run must rebuild an identical sheet from the cache alone.
        assertEquals(rows, StandIn.sheet(dir.resolve("real.xlsx")))
    }
}
