/*
 * The three GraphQL documents AllAnimeResolver posts: the show search, the episode list of one
 * show, and the source links of one episode. Each takes the variables the resolver sends and asks
 * for the fields it reads.
 */
package com.example.data.resolver

object AllAnimeQueries {

    /** Variables: search {allowAdult, allowUnknown, query}, limit, page, translationType. */
    const val SEARCH = """query(${'$'}search: SearchInput, ${'$'}limit: Int, ${'$'}page: Int, ${'$'}translationType: VaildTranslationTypeEnumType) {
  shows(search: ${'$'}search, limit: ${'$'}limit, page: ${'$'}page, translationType: ${'$'}translationType) {
    edges { _id name englishName nativeName }
  }
}"""

    /** Variables: _id. */
    const val EPISODES = """query(${'$'}_id: String!) {
  show(_id: ${'$'}_id) { _id availableEpisodesDetail }
}"""

    /** Variables: showId, translationType, episodeString. */
    const val STREAMS = """query(${'$'}showId: String!, ${'$'}translationType: VaildTranslationTypeEnumType!, ${'$'}episodeString: String!) {
  episode(showId: ${'$'}showId, translationType: ${'$'}translationType, episodeString: ${'$'}episodeString) {
    episodeString sourceUrls
  }
}"""
}
